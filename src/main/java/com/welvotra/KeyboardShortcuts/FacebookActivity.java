/*
 * Runs one Facebook task per launch and then finishes: opening or reusing the SDK session, getting
 * publish_actions permission, loading the signed-in user and acting on the intent extras. Control
 * flows from onCreate or onActivityResult into the session callback, on to onSessionStateChange,
 * which requests the current user, and from that response into ProcessFacebookRequest, which posts
 * a status, shares the app or posts the rank. The user field is the shared state: it is set only
 * by that response, and each posting method does nothing while it is null. Lifecycle calls are
 * forwarded to the UiLifecycleHelper, and exceptions are caught and logged through analytics
 * rather than thrown.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.UserStats;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.res.StringRes;

import java.util.ArrayList;
import java.util.List;

import nextpage.core.Analytics;
import nextpage.core.AppSettings;

@EActivity
public class FacebookActivity extends FragmentActivity {
	

	/**
	 * Null until the current-user request answers; postStatusUpdate, ShareWithFriends, UploadPhoto
	 * and postKnwRank all skip their work while it is null.
	 */
	private GraphUser user;
	@StringRes
	String facebook_share_message;
	@StringRes
	String facebook_share_link;
	UserStats userStats;
	@StringRes
	String app_name;
	Analytics analytics;
	String TAG="KeyboardShortcuts.FacebookActivity";
	@Extra
	String StatusText;
	/**
	 * Only read together with StatusText: when true, the text is wrapped in a high-score sentence
	 * with the user's name.
	 */
	@Extra
	boolean PostScores;

	@Extra
	boolean InviteFriend;

	
	/**
	 * Checked before ShareRank, so if both are true only the app share runs.
	 */
	@Extra
	boolean ShareApp;
	

	@Extra
	boolean ShareRank;	
	@Extra
	String friendId;
	/**
	 * Rank and Points are only used to build the postKnwRank message.
	 */
	@Extra 
	int Rank;
	@Extra
	int Points;
	
    /**
     * Created in onCreate; the lifecycle overrides below call into it, so they assume onCreate has
     * run.
     */
    private UiLifecycleHelper uiHelper;
	/**
	 * One required permission, built by an anonymous ArrayList subclass; getMissingPermissions
	 * compares against it and getPermissions requests it.
	 */
	private static final List<String> PERMISSIONS = new ArrayList<String>() {
        {
            add("publish_actions");
        }
    };
    
    /**
     * Passed to uiHelper so session state changes reach onSessionStateChange; onCreate also calls
     * it directly for an already open session. Exceptions are logged here instead of reaching the
     * SDK.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
             try
            {
            	onSessionStateChange(session, state, exception);
            }
            catch (Exception ex) {
				analytics.LogError(TAG,ex.toString(),ex);
			}
         }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	try
    	{
	        // The helper must exist and receive onCreate before the session is read, so a session
	        // restored from the bundle and its callback are set up first.
	        uiHelper = new UiLifecycleHelper(this, callback);
	        uiHelper.onCreate(savedInstanceState);
	        analytics = Apps.getAnalyticsInstance(getApplicationContext());
			userStats = UserStats.getUserStatsInstance(getApplicationContext());
	        Session session = Session.getActiveSession();
            // An already open session triggers no state change, so the handler is called directly,
            // or, without publish permission, that is asked for first. Otherwise the session is
            // opened with login UI allowed; the inline callback is empty, and state changes are
            // left to `callback` registered through uiHelper.
            if (session.isOpened()) {
                if (getMissingPermissions(session).size() > 0)
                    getPermissions(session);
                else
                    callback.call(session,session.getState(),null);
            } 
            else {
            	Session.openActiveSession(this, true, new Session.StatusCallback() {
                    // callback when session changes state
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                    	}
                });	
            }
    	}
		catch (Exception ex) {
			analytics.LogError(TAG,ex.toString(),ex);
		}

    }
    
    /**
     * Picks one action by priority: non-empty StatusText, then ShareApp, then ShareRank, otherwise
     * a login toast. Every branch finishes the activity right after starting its request. For
     * example, StatusText 120 with ShareApp true posts only the status.
     */
    private void ProcessFacebookRequest()
    {
    	try
    	{	    		
    		boolean success=false;
    		if(StatusText!=null && StatusText.length()>0)
    		{
    			postStatusUpdate();
    			finish();
    		}
    		else
    		{
        		if(ShareApp)
        		{
        			success = ShareWithFriends();
        			// success means the feed request was started, not that the post was accepted,
        			// because ShareWithFriends returns before the response arrives. In that case
        			// ShareCount is saved as the text -1.
        			if(success)
        			{
            			AppSettings appSettings = Apps.getAppSettingsInstance(getApplicationContext());
            			AppSettings.AppSetting appSetting = appSettings.Get("ShareCount");
            			appSetting.Value =String.valueOf( -1);
            			appSettings.Save(appSetting);
        			}
    				finish();
        		}
        		
        		else if (ShareRank)
        		{	
        			postKnwRank();    			
    				finish();
        		}
        		else
        		{
    				Toast.makeText(this, "Login Successful", Toast.LENGTH_SHORT).show();
    				finish();
        		}
    		}
    	}
		catch (Exception ex) {
			analytics.LogError(TAG,ex.toString(),ex);
		}		
    
	}    
    
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	try
    	{	
    		super.onActivityResult(requestCode, resultCode, data);
    		// Every result for the SDK's authorize request is forwarded. A cancelled or failed one
    		// closes this blank screen; a successful one asks for publish permission if missing.
    		if (requestCode == com.facebook.Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE)
            {
    

            	// The session must see the result first so that getActiveSession below reflects
            	// the new login or permission state.
            	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
                 Session session = Session.getActiveSession();
                 if (resultCode != RESULT_OK) {
                          finish();
                 }
                 else if((session != null) && !session.isClosed() && getMissingPermissions(session).size() > 0){
                          getPermissions(session);
                    }
            }
           
    	}
		catch (Exception ex) {
			analytics.LogError(TAG,ex.toString(),ex);
		}
    }
    
  @Override
    protected void onSaveInstanceState(Bundle outState) {
    	try
    	{	
	    	super.onSaveInstanceState(outState);
	        Session session = Session.getActiveSession();
	        // Stores the session in the bundle before the helper saves its own state, so both are
	        // present when the activity is recreated.
	        Session.saveSession(session, outState);
	        uiHelper.onSaveInstanceState(outState);
    	}
		catch (Exception ex) {
			analytics.LogError(TAG,ex.toString(),ex);
		}
    }

    /**
     * onPause, onDestroy and onResume each call super before forwarding to uiHelper, keeping the
     * SDK session in step with the activity lifecycle.
     */
    public void onPause() {
    	try
    	{	
	        super.onPause();
	        uiHelper.onPause();
    	}
		catch (Exception ex) {
			analytics.LogError(TAG,ex.toString(),ex);
		}
    }

    public void onDestroy() {
    	try
    	{	
	        super.onDestroy();
	        uiHelper.onDestroy();
        }
		catch (Exception ex) {
			analytics.LogError(TAG,ex.toString(),ex);
		}
    }

    public void onResume() {
    	try
    	{
    		
	        super.onResume();
	        uiHelper.onResume();
    	}
		catch (Exception ex) {
			analytics.LogError(TAG,ex.toString(),ex);
	
		}
    }  
	/**
	 * Acts only while the session is open; other states are ignored. The user request runs
	 * asynchronously, and ProcessFacebookRequest runs from its response only when a user came back
	 * and no permission is missing; otherwise nothing happens on this call.
	 */
	private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
	  try
	  {	  
	    if (session.isOpened()) {
	    	Request request = Request.newMeRequest(session, new Request.GraphUserCallback() 
	 	      {
	 	        @Override
	 	        public void onCompleted(GraphUser user, Response response) 
	 	        {
	 	        	
	 	          if (user != null) 
	 	          {
	 	        	
	 	            // Stored before any posting method runs, since they all return early on a null
	 	            // user.
	 	            FacebookActivity.this.user = user;
	 	       	   List<String> missingPerms = getMissingPermissions(session);
	 	               if (missingPerms.size() == 0) 
	 	               {
	 	            	   ProcessFacebookRequest();
	 	               }
	 	          }
	 	        }
	 	      });
	 	      Request.executeBatchAsync(request);

	    }
	  }
		catch (Exception ex) {
			analytics.LogError(TAG,ex.toString(),ex);
		}
	}
	private void postStatusUpdate() 
	{
		try
		{	
		  if (user != null)
		  {
			  Request request;
			  Bundle params = new Bundle();
			  if(PostScores)
			  {
				  // With first name F, last name L, StatusText 120 and app_name A, the message
				  // reads: F L  got a new High Score of 120 in A! (two spaces after the last
				  // name).
				  String str=user.getFirstName() + " " + user.getLastName() +"  got a new High Score of "+StatusText+" in " +  app_name + "!";
				  params.putString("message", str);
			  }
			  else
			  {
				  params.putString("message", StatusText);
			  }
		      // Posts to the signed-in user's own feed. The result is only shown as a toast, and
		      // on success IncreaseKnowledgeRank is called with only the third flag true, as in
		      // the other feed posts.
		      request = new Request(Session.getActiveSession(), "me/feed",
		    		  params, HttpMethod.POST);
		      request.setCallback(new Request.Callback() {
		    	  
	              public void onCompleted(Response response) 
	              {
	            	 if(response.getError() == null)
            		 {
	            		 Toast.makeText(FacebookActivity.this, "Shared on Facebook", 
                			     Toast.LENGTH_SHORT).show();
	            		 userStats.IncreaseKnowledgeRank(false,false,true,false,false);
            		 }
            		else
            		{
                		Toast.makeText(FacebookActivity.this, "Error on Sharing",
            			    Toast.LENGTH_SHORT).show();
	            	 }
	              }
	          });
		      request.executeAsync();
		  }
	  }
		catch (Exception ex) {
			analytics.LogError(TAG,ex.toString(),ex);
		}
	}

	/**
	 * Opens the feed dialog addressed to friend_uid with a fixed message and the share link; a
	 * null uid does nothing. Every outcome of the dialog shows a toast and finishes the activity.
	 */
	private void PostToFriend(final String friend_uid) {
		if(friend_uid!=null)
		{
		try
		{
			
		  Bundle params = new Bundle();
			   params.putString("from", user.getId()+"");
			   params.putString("to", friend_uid);
	 String StatusTextToFriend = "Having a smashing time playing Commands Library Quiz. Check it out!";
			   params.putString("name", StatusTextToFriend);
			   params.putString("link", facebook_share_link);
		    WebDialog feedDialog = (
		        new WebDialog.FeedDialogBuilder(FacebookActivity.this,
		            Session.getActiveSession(),
		            params))
		        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
	
	                @Override
	                public void onComplete(Bundle values, FacebookException error) {
	                    if (error == null) {
	                        // When the story is posted, echo the success
	                        // and the post Id.
	                        final String postId = values.getString("post_id");
	                        if (postId != null) {
	                            Toast.makeText(FacebookActivity.this,
	                                "Publish to friend's wall",
	                                Toast.LENGTH_SHORT).show();
	                            finish();
	                        } else {
	                            // User clicked the Cancel button
	                            Toast.makeText(FacebookActivity.this, 
	                                "Publish cancelled", 
	                                Toast.LENGTH_SHORT).show();
	                            finish();
	                        }
	                    } else if (error instanceof FacebookOperationCanceledException) {
	                        // User clicked the "x" button
	                        Toast.makeText(FacebookActivity.this, 
	                            "Publish cancelled", 
	                            Toast.LENGTH_SHORT).show();
	                       finish();
	                    } else {
	                        // Generic, ex: network error
	                        Toast.makeText(FacebookActivity.this, 
	                            "Error posting story", 
	                            Toast.LENGTH_SHORT).show();
	                         finish();                         
	                    }
	                }
	
	            }
		  )
		  .build();
		  feedDialog.show();
		}
		catch (Exception ex) {
			analytics.LogError(TAG,ex.toString(),ex);
		}
     }
	}
	
	/**
	 * Returns true once the request to the user's feed is queued, and false when user is null or
	 * an exception is thrown. The real outcome is only reported by the toast in the callback.
	 */
	public boolean ShareWithFriends() 
	{
		boolean result=false;
		try
		{	
		  if (user != null) 
		  {
			  Request request;
			  Bundle params= new Bundle();
			  params.putString("link", facebook_share_link);
			  params.putString("message", facebook_share_message);
			  request = new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST);
		      request.setCallback(new Request.Callback() 
		      {
		    	  
	              public void onCompleted(Response response) {
	            	  
	            	  if(response.getError() == null)
	            	  {
	            		  Toast.makeText(FacebookActivity.this, "Shared on Facebook", 
	            			     Toast.LENGTH_SHORT).show();
	            		  userStats.IncreaseKnowledgeRank(false,false,true,false,false);
	            	  }
	         		else
	         		{
	             		Toast.makeText(FacebookActivity.this, "Error on Sharing",
	         			    Toast.LENGTH_SHORT).show();
	         		}

	              }
	          });
		      request.executeAsync();
		       
		      result= true;
		  }
		}
		catch (Exception ex) {
			analytics.LogError(TAG,ex.toString(),ex);
		}
	    return result;
	}

	/**
	 * Sends the picture URL to the user's photos endpoint; the return value follows the same rule
	 * as ShareWithFriends, true once queued.
	 */
	public boolean UploadPhoto(String msg,String urlPicture) {
		 
		  boolean result =false;
		try
		{	
		  if (user != null) {
			  Request request;
		      Bundle params = new Bundle();
		      params.putString("url", urlPicture);
		      params.putString("message", "");
		      request = new Request(Session.getActiveSession(), "me/photos", params, HttpMethod.POST);
		      request.setCallback(new Request.Callback() {
              	@Override
	              public void onCompleted(Response response) {
	            	if(response.getError() == null)
	            	{
	            		Toast.makeText(FacebookActivity.this, "Photo Shared on Facebook", 
	            			     Toast.LENGTH_SHORT).show();
	            	}
	         		else
	         		{
	             		Toast.makeText(FacebookActivity.this, "Error on Sharing",
	         			    Toast.LENGTH_SHORT).show();
	         		}	              }
	          });
		      request.executeAsync();
		      result =true;
		  }
		}
		catch (Exception ex) {
			analytics.LogError(TAG,ex.toString(),ex);
		}
		return result;
	}

	/**
	 * True only when an active session exists and its granted permissions include publish_actions;
	 * any exception is logged and gives false.
	 */
	private boolean hasPublishPermission() {
	boolean result=false;
		 try
		 {
		 	Session session = Session.getActiveSession();
		 	if (session != null && session.getPermissions().contains("publish_actions")) {
		 		result=true;
		 	}

		 } catch (Exception ex) {
		 	analytics.LogError(TAG,ex.toString(),ex);

		 }
		 return result;
	}

	private void postKnwRank() {
	try
	{
	  if (user != null)
		{
		    Bundle params = new Bundle();
		    params.putString("link",facebook_share_link);
		    // Points then Rank are joined into the text; Points 40 and Rank 3 give ...earned 40
		    // points... Rank is: 3.
		    params.putString("message", "I just earned " + Points +" points in Keyboard Shortcuts Pro. My Knowledge Rank is: "+  Rank);
		    Request request = new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST);
		    
		    request.setCallback(new Request.Callback() {
		    	  
            public void onCompleted(Response response) {
          	  
          	  if(response.getError() == null)
          	  {
          		  Toast.makeText(FacebookActivity.this, "Shared on Facebook", 
          			     Toast.LENGTH_SHORT).show();
          		  userStats.IncreaseKnowledgeRank(false,false,true,false,false);
          	  }
       		else
       		{
           		Toast.makeText(FacebookActivity.this, "Error on Sharing",
       			    Toast.LENGTH_SHORT).show();
       		}

            }
        });
		    request.executeAsync();
		}
	}
	catch (Exception ex) {
		analytics.LogError(TAG,ex.toString(),ex);
	}
	}
	
	/**
	 * Starts from a copy of PERMISSIONS and removes each one the session has granted. A null
	 * session or null permission list returns all of them; a session granting publish_actions
	 * returns an empty list, which the callers treat as ready.
	 */
	private List<String> getMissingPermissions(final Session session){
        List<String> missingPermissions = new ArrayList<String>(PERMISSIONS);
        if ((session != null) && (session.getPermissions() != null)){
              for (String perm : PERMISSIONS){
                   if (session.getPermissions().contains(perm)){
                         missingPermissions.remove(perm);
                   }
              }
        }
        return missingPermissions;
  } 

	private interface GraphObjectWithId extends GraphObject {
		String getId();
	}

	/**
	 * Asks the open session for the publish permissions through the SDK's authorization flow; the
	 * result reaches onActivityResult, which forwards it to the session.
	 */
	private void getPermissions(final Session session){
		Session.NewPermissionsRequest snpr = new Session.NewPermissionsRequest(this, 
			PERMISSIONS);
		 session.requestNewPublishPermissions(snpr);
   }
}
