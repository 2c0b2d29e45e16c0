/*
 * Declares the shortcuts service's REST endpoints as GET calls under one root URL, with JSON
 * responses converted by Gson. Each {name} placeholder in a path is filled from the method
 * parameter of the same name, so parameter names and placeholders must stay in step. List
 * endpoints return raw JSON, while single-item lookups return model objects.
 */
package services;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.Categories;
import KeyboardShortcuts.Shortcuts;

import com.google.gson.JsonElement;
import com.googlecode.androidannotations.annotations.rest.Get;
import com.googlecode.androidannotations.annotations.rest.Rest;

import org.springframework.http.converter.json.GsonHttpMessageConverter;

@Rest(rootUrl = "http://shortcuts-host.example/apps/keyboardshortcuts/api/defaultapi/",
            converters = {GsonHttpMessageConverter.class})
public interface KeyboardServices {

    // Returns an untyped JsonElement and leaves mapping it to model types to the caller.
    @Get("GetShortcuts?lastModOn={lastModOn}&type={type}")
    JsonElement GetShortcuts(String lastModOn, String type);

    @Get("GetNotificationForToday?type={type}")
    Shortcuts.Shortcut GetNotificationForToday(String type);

    @Get("GetNotificationForNow?now={now}")
    Shortcuts.Shortcut GetNotificationForNow(String now);

    @Get("GetApps?lastModOn={lastModOn}&type={type}")
    JsonElement GetApps(String lastModOn, String type);

    // An overload of GetShortcuts that is keyed by app id instead of by a last-modified value,
    // using the same endpoint path.
    @Get("GetShortcuts?appId={appId}&type={type}")
    JsonElement GetShortcuts(int appId, String type);

    @Get("GetShortcut?shortcutId={shortcutId}&type={type}")
    Shortcuts.Shortcut GetShortcut(int shortcutId, String type);

    @Get("GetCategory?catId={catId}&type={type}")
    Categories.Category GetCategory(int catId, String type);

    @Get("GetApp?appId={appId}&type={type}")
    Apps.App GetApp(int appId, String type);

    @Get("ReportProblem?appId={appId}")
    Apps.App ReportProblem(int appId);

}
