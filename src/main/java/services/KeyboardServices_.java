/*
 * Implements KeyboardServices with one RestTemplate that has a Gson converter added. Each call is
 * a blocking HTTP GET to the root URL plus that endpoint's path template. Every method follows the
 * same steps: put the arguments in a map keyed by placeholder name, wrap empty headers in a
 * request entity, call exchange with the expected body type, and return only the body. The status
 * code and response headers are dropped, so callers see just the parsed object.
 */
package services;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.Categories;
import KeyboardShortcuts.Shortcuts;

import com.google.gson.JsonElement;

import java.util.HashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class KeyboardServices_
    implements KeyboardServices
{

    /**
     * This single instance is used by every method, so its converter list decides how each
     * response body becomes an App, Category, Shortcut or JsonElement.
     */
    private RestTemplate restTemplate;
    /**
     * Each endpoint path is appended to this with concat and no separator, so the value must keep
     * its trailing slash.
     */
    private String rootUrl;

    public KeyboardServices_() {
        restTemplate = new RestTemplate();
        // Adds Gson to the converter list so that JSON bodies can be read into the model classes
        // and into JsonElement.
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        rootUrl = "http://shortcuts-host.example/apps/keyboardshortcuts/api/defaultapi/";
    }

    @Override
    public Apps.App ReportProblem(int appId) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        // The map key must equal the {appId} placeholder, because exchange expands the URL
        // template by looking names up in this map.
        urlVariables.put("appId", appId);
        HttpHeaders requestHeaders = new HttpHeaders();
        // The request has no body, only empty headers; this entity exists because the exchange
        // overload used here takes a request entity even for GET.
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(requestHeaders);
        // For appId 42, the request goes to the root URL followed by ReportProblem?appId=42, and
        // the JSON reply is read as one App.
        ResponseEntity<Apps.App> response = restTemplate.exchange(rootUrl.concat("ReportProblem?appId={appId}"), HttpMethod.GET, requestEntity, Apps.App.class, urlVariables);
        return response.getBody();
    }

    @Override
    public JsonElement GetShortcuts(String last_modified_on, String type) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        // The parameter is named last_modified_on, but the key must stay lastModOn to match the
        // placeholder in the template.
        urlVariables.put("lastModOn", last_modified_on);
        urlVariables.put("type", type);
        HttpHeaders requestHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(requestHeaders);
        // The reply is kept as untyped JSON, so its shape is checked by the caller, not here.
        ResponseEntity<JsonElement> response = restTemplate.exchange(rootUrl.concat("GetShortcuts?lastModOn={lastModOn}&type={type}"), HttpMethod.GET, requestEntity, JsonElement.class, urlVariables);
        return response.getBody();
    }

    @Override
    public Categories.Category GetCategory(int catId, String type) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        // catId is an int and is turned into text when the template is expanded.
        urlVariables.put("catId", catId);
        urlVariables.put("type", type);
        HttpHeaders requestHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(requestHeaders);
        ResponseEntity<Categories.Category> response = restTemplate.exchange(rootUrl.concat("GetCategory?catId={catId}&type={type}"), HttpMethod.GET, requestEntity, Categories.Category.class, urlVariables);
        return response.getBody();
    }

    @Override
    public Shortcuts.Shortcut GetNotificationForNow(String now) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        // now is passed through unchanged as text, and this class applies no date formatting to
        // it.
        urlVariables.put("now", now);
        HttpHeaders requestHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(requestHeaders);
        ResponseEntity<Shortcuts.Shortcut> response = restTemplate.exchange(rootUrl.concat("GetNotificationForNow?now={now}"), HttpMethod.GET, requestEntity, Shortcuts.Shortcut.class, urlVariables);
        return response.getBody();
    }

    @Override
    public Shortcuts.Shortcut GetShortcut(int shortcutId, String type) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("shortcutId", shortcutId);
        urlVariables.put("type", type);
        HttpHeaders requestHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(requestHeaders);
        // For shortcutId 7 and type t, the path becomes GetShortcut?shortcutId=7&type=t, and the
        // reply is read as one Shortcut.
        ResponseEntity<Shortcuts.Shortcut> response = restTemplate.exchange(rootUrl.concat("GetShortcut?shortcutId={shortcutId}&type={type}"), HttpMethod.GET, requestEntity, Shortcuts.Shortcut.class, urlVariables);
        return response.getBody();
    }

    @Override
    public JsonElement GetApps(String last_modified_on, String type) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("lastModOn", last_modified_on);
        urlVariables.put("type", type);
        HttpHeaders requestHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(requestHeaders);
        // Same pattern as GetShortcuts by date: lastModOn and type fill the template, and the body
        // comes back as raw JSON.
        ResponseEntity<JsonElement> response = restTemplate.exchange(rootUrl.concat("GetApps?lastModOn={lastModOn}&type={type}"), HttpMethod.GET, requestEntity, JsonElement.class, urlVariables);
        return response.getBody();
    }

    @Override
    public Shortcuts.Shortcut GetNotificationForToday(String type) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        // Only type is sent; which shortcut counts as today's is decided by the server, not by
        // this code.
        urlVariables.put("type", type);
        HttpHeaders requestHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(requestHeaders);
        ResponseEntity<Shortcuts.Shortcut> response = restTemplate.exchange(rootUrl.concat("GetNotificationForToday?type={type}"), HttpMethod.GET, requestEntity, Shortcuts.Shortcut.class, urlVariables);
        return response.getBody();
    }

    @Override
    public JsonElement GetShortcuts(int appId, String type) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        // This uses the same GetShortcuts path as the other overload, but with appId in place of
        // lastModOn.
        urlVariables.put("appId", appId);
        urlVariables.put("type", type);
        HttpHeaders requestHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(requestHeaders);
        ResponseEntity<JsonElement> response = restTemplate.exchange(rootUrl.concat("GetShortcuts?appId={appId}&type={type}"), HttpMethod.GET, requestEntity, JsonElement.class, urlVariables);
        return response.getBody();
    }

    @Override
    public Apps.App GetApp(int appId, String type) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("appId", appId);
        urlVariables.put("type", type);
        HttpHeaders requestHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(requestHeaders);
        ResponseEntity<Apps.App> response = restTemplate.exchange(rootUrl.concat("GetApp?appId={appId}&type={type}"), HttpMethod.GET, requestEntity, Apps.App.class, urlVariables);
        // getBody returns null when the reply has no body; with RestTemplate's default error
        // handler, error statuses throw from exchange before this line runs.
        return response.getBody();
    }

}
