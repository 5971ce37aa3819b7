/*
 * Drives the ShareSDK sharing library entirely through ReflectHelper, so every library class and
 * method is reached by name at run time rather than linked directly. ShareSDKWrapper looks up
 * platforms, PlatformWrapper wraps one platform object, ShareParamsWrapper builds the parameter
 * object that share consumes, and OnekeyShareWrapper drives the one-key share dialog. Results come
 * back as Messages whose what is 1, 2 or 3 (complete, cancel, error). They are re-posted through
 * UIHandler to the owning wrapper's handleMessage, which unpacks msg.obj and calls a
 * PlatformActionListenerWrapper. A listener must be set before share or show, or results are
 * dropped.
 */
package cn.milalia.uploader.biz;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.milalia.core.biz.RecLog;

import com.mob.tools.proguard.PublicMemberKeeper;
import com.mob.tools.utils.ReflectHelper;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

public class ShareSDKWrapper implements PublicMemberKeeper {
	
	/**
	 * Registers the short alias "ShareSDK". Every static call below looks the class up by that
	 * alias, so an instance must be constructed before those methods are used. A missing library
	 * surfaces here as a thrown Throwable.
	 */
	public ShareSDKWrapper() throws Throwable {
		ReflectHelper.importClass("cn.sharesdk.framework.ShareSDK"); 
	}
	
	/**
	 * A null result from the library is passed on as null. Otherwise each element is wrapped
	 * one-for-one, so three library platforms give an array of length 3 in the same order.
	 */
	public PlatformWrapper[] getPlatformList() throws Throwable {
		Object[] objPlatList = (Object[]) ReflectHelper.invokeStaticMethod("ShareSDK", "getPlatformList");
		if (objPlatList != null) {
			PlatformWrapper[] platformList = new PlatformWrapper[objPlatList.length];
			for (int i = 0; i < platformList.length; i++) {
				platformList[i] = new PlatformWrapper(objPlatList[i]);
			}
			return platformList;
		}
		return null;
	}
	
	public PlatformWrapper getPlatform(String name) throws Throwable {
		Object platform = ReflectHelper.invokeStaticMethod("ShareSDK", "getPlatform", name);
		// A null platform stays null instead of becoming a wrapper around null.
		return platform != null ? new PlatformWrapper(platform) : null;
	}
	
	public int platformNameToId(String platformName) throws Throwable {
		// The reflective result is cast to Integer and unboxed to int.
		return (Integer) ReflectHelper.invokeStaticMethod("ShareSDK", "platformNameToId", platformName);
	}
	
	public String platformIdToName(int platformId) throws Throwable {
		return (String) ReflectHelper.invokeStaticMethod("ShareSDK", "platformIdToName", platformId);
	}
	
	/**
	 * Holds one ShareParams instance, created in the constructor. Each setter forwards to the
	 * method of the same name, and getShareParams hands the raw object to PlatformWrapper.share.
	 */
	public static class ShareParamsWrapper implements PublicMemberKeeper {
		
		private Object shareParams;
		
		public ShareParamsWrapper() throws Throwable {
			// The two-argument form registers the nested class under the alias
			// "Platform.ShareParams" that newInstance uses next; "$" is the JVM binary-name
			// separator for nested classes.
			ReflectHelper.importClass("Platform.ShareParams", "cn.sharesdk.framework.Platform$ShareParams"); 
			shareParams = ReflectHelper.newInstance("Platform.ShareParams");
		}
		
		public void setShareType(int shareType) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setShareType", shareType);
		}
		
		public void setText(String text) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setText", text);
		}
		
		public void setTitle(String title) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setTitle", title);
		}
		
		public void setTitleUrl(String titleUrl) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setTitleUrl", titleUrl);
		}
		
		public void setUrl(String url) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setUrl", url);
		}
		
		public void setSiteUrl(String siteUrl) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setSiteUrl", siteUrl);
		}
		
		public void setImagePath(String imagePath) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setImagePath", imagePath);
		}
		
		public void setImageUrl(String imageUrl) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setImageUrl", imageUrl);
		}
		
		public Object getShareParams() {
			return shareParams;
		}
		
		@Override
		public String toString() {
			// Returns null rather than throwing when no params object is held.
			return shareParams == null ? null : shareParams.toString();
		}
		
	}
	
	/**
	 * Wraps one library Platform object. It also acts as the Handler.Callback that receives that
	 * platform's action results once a listener has been set.
	 */
	public static class PlatformWrapper implements Handler.Callback, PublicMemberKeeper {
		
		public static final int SHARE_VIDEO = 6;
		
		private Object platform;
		private PlatformActionListenerWrapper listener;
		
		/**
		 * Private, so instances come only from ShareSDKWrapper's lookups or from
		 * OnekeyShareWrapper's handleMessage; nested classes may reach this constructor.
		 */
		private PlatformWrapper(Object platform) {
			this.platform = platform;
		}
		
		public String getName() throws Throwable {
			return (String) ReflectHelper.invokeInstanceMethod(platform, "getName");
		}
		
		/**
		 * Builds a library listener and registers one callback under codes 1, 2 and 3 for
		 * complete, cancel and error. These codes must match the case labels in handleMessage,
		 * since the callback forwards the same Message unchanged.
		 */
		public void setPlatformActionListener(PlatformActionListenerWrapper l) throws Throwable {
			this.listener = l;
			ReflectHelper.importClass("cn.sharesdk.framework.ReflectablePlatformActionListener"); 
			Object platformActionListener = ReflectHelper.newInstance("ReflectablePlatformActionListener");
			Handler.Callback callback = new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					// Re-posts the message to UIHandler with this wrapper as the target, so
					// handleMessage runs on UIHandler's side rather than on the thread the library
					// reported from.
					UIHandler.sendMessage(msg, PlatformWrapper.this);
					return false;
				}
			};
			ReflectHelper.invokeInstanceMethod(platformActionListener, "setOnCompleteCallback", 1, callback);
			ReflectHelper.invokeInstanceMethod(platformActionListener, "setOnCancelCallback", 2, callback);
			ReflectHelper.invokeInstanceMethod(platformActionListener, "setOnErrorCallback", 3, callback);
			ReflectHelper.invokeInstanceMethod(platform, "setPlatformActionListener", platformActionListener);
		}
		
		public boolean isAuthValid() throws Throwable {
			return (Boolean) ReflectHelper.invokeInstanceMethod(platform, "isAuthValid");
		}
		
		public void SSOSetting(boolean silent) throws Throwable {
			ReflectHelper.invokeInstanceMethod(platform, "SSOSetting", silent);
		}
		
		public void share(ShareParamsWrapper sp) throws Throwable {
			// sp must be non-null; only its raw ShareParams object reaches the library.
			ReflectHelper.invokeInstanceMethod(platform, "share", sp.getShareParams());
		}
		
		public void removeAccount() throws Throwable {
			ReflectHelper.invokeInstanceMethod(platform, "removeAccount");
		}
		
		public PlatformDbWrapper getDb() throws Throwable {
			Object db = ReflectHelper.invokeInstanceMethod(platform, "getDb");
			// A null database is returned as null, not as a wrapper.
			return db != null ? new PlatformDbWrapper(db) : null;
		}
		
		@SuppressWarnings("unchecked")
		public boolean handleMessage(Message msg) {
			if (listener != null) {
				Throwable t = null;
				switch (msg.what) {
					case 1: {
						Object[] objs = (Object[]) msg.obj;
						int action = (Integer) objs[1];
						HashMap<String, Object> res = (HashMap<String, Object>)objs[2];
						listener.onComplete(this, action, res);
					} break;					
					case 2: {
						Object[] objs = (Object[]) msg.obj;
						int action = (Integer) objs[1];
						listener.onCancel(this, action);
					} break;
					case 3: {
						Object[] objs = (Object[]) msg.obj;
						int action = (Integer) objs[1];
						t = (Throwable) objs[2];
						listener.onError(this, action, t);
					} break;
				}
			}
			return false;
		}

		public void showUser(String param) throws Throwable {
			ReflectHelper.invokeInstanceMethod(platform, "showUser", param);
		}
		
	}
	
	/**
	 * Thin accessor over the platform's stored account data. Each getter reflects a call of the
	 * same name on the held object.
	 */
	public static class PlatformDbWrapper implements PublicMemberKeeper {
	    
	    private Object db;
	    
	    public PlatformDbWrapper(Object db) {
	        this.db = db;
	    }
	    
	    public String getUserId() throws Throwable {
	        return (String) ReflectHelper.invokeInstanceMethod(db, "getUserId");
	    }
	    
	    public String getUserName() throws Throwable {
	        return (String) ReflectHelper.invokeInstanceMethod(db, "getUserName");
	    }
	    
	}
	
	/**
	 * Default listener that callers subclass. Completion and cancel do nothing, while onError logs
	 * the Throwable through RecLog, so an override that skips super loses that log.
	 */
	public static class PlatformActionListenerWrapper implements PublicMemberKeeper {
		
		public void onComplete(PlatformWrapper platform, int action, HashMap<String, Object> res) {}
		
		public void onError(PlatformWrapper platform, int action, Throwable t) {
			RecLog.getInstance().w(t);
		}
		
		public void onCancel(PlatformWrapper platform, int action) {}
		
	}
	
	/**
	 * Wraps the library's one-key share dialog. It also acts as the Handler.Callback for its
	 * results, mirroring PlatformWrapper's message path.
	 */
	public static class OnekeyShareWrapper implements Handler.Callback, PublicMemberKeeper {
		
		private Object onekeyShare;
		private PlatformActionListenerWrapper listener;
		
		public OnekeyShareWrapper() throws Throwable {
			ReflectHelper.importClass("cn.sharesdk.onekeyshare.OnekeyShare"); 
			onekeyShare = ReflectHelper.newInstance("OnekeyShare");
			// Runs at construction, so every instance starts with SSO disabled for authorization
			// before any setter or show call.
			ReflectHelper.invokeInstanceMethod(onekeyShare, "disableSSOWhenAuthorize");
		}
		
	    public void setText(String text) throws Throwable {
	    	ReflectHelper.invokeInstanceMethod(onekeyShare, "setText", text);
	    }
	    
	    public void setTitle(String title) throws Throwable {
	    	ReflectHelper.invokeInstanceMethod(onekeyShare, "setTitle", title);
	    }
	    
	    public void setTitleUrl(String titleUrl) throws Throwable {
	    	ReflectHelper.invokeInstanceMethod(onekeyShare, "setTitleUrl", titleUrl);
	    }
	    
	    public void setUrl(String url) throws Throwable {
	    	ReflectHelper.invokeInstanceMethod(onekeyShare, "setUrl", url);
	    }
	    
	    public void setSiteUrl(String siteUrl) throws Throwable {
	    	ReflectHelper.invokeInstanceMethod(onekeyShare, "setSiteUrl", siteUrl);
	    }
	    
	    public void setImagePath(String path) throws Throwable {
	    	ReflectHelper.invokeInstanceMethod(onekeyShare, "setImagePath", path);
	    }
	    
	    public void setImageUrl(String url) throws Throwable {
	    	ReflectHelper.invokeInstanceMethod(onekeyShare, "setImageUrl", url);
	    }
	    
	    /**
	     * Uses the same 1/2/3 codes and UIHandler relay as
	     * PlatformWrapper.setPlatformActionListener, but attaches the listener to the dialog
	     * through its setCallback.
	     */
	    public void setCallback(PlatformActionListenerWrapper l) throws Throwable {
	    	this.listener = l;
			ReflectHelper.importClass("cn.sharesdk.framework.ReflectablePlatformActionListener"); 
	    	Object platformActionListener = ReflectHelper.newInstance("ReflectablePlatformActionListener");
			Handler.Callback callback = new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					UIHandler.sendMessage(msg, OnekeyShareWrapper.this);
					return false;
				}
			};
			ReflectHelper.invokeInstanceMethod(platformActionListener, "setOnCompleteCallback", 1, callback);
			ReflectHelper.invokeInstanceMethod(platformActionListener, "setOnCancelCallback", 2, callback);
			ReflectHelper.invokeInstanceMethod(platformActionListener, "setOnErrorCallback", 3, callback);
	    	ReflectHelper.invokeInstanceMethod(onekeyShare, "setCallback", platformActionListener);
	    }
	    
	    /**
	     * Call after the setters and setCallback, since show receives only the state configured so
	     * far.
	     */
	    public void show(Context context) throws Throwable {
	    	ReflectHelper.invokeInstanceMethod(onekeyShare, "show", context);
	    }
	    
	    @SuppressWarnings("unchecked")
		public boolean handleMessage(Message msg) {
			if (listener != null) {
				Throwable t = null;
				switch (msg.what) {
					case 1: {
						Object[] objs = (Object[]) msg.obj;
						Object platform = objs[0];
						int action = (Integer) objs[1];
						HashMap<String, Object> res = (HashMap<String, Object>)objs[2];
						listener.onComplete(new PlatformWrapper(platform), action, res);
					} break;					
					case 2: {
						Object[] objs = (Object[]) msg.obj;
						Object platform = objs[0];
						int action = (Integer) objs[1];
						listener.onCancel(new PlatformWrapper(platform), action);
					} break;
					case 3: {
						Object[] objs = (Object[]) msg.obj;
						Object platform = objs[0];
						int action = (Integer) objs[1];
						t = (Throwable) objs[2];
						listener.onError(new PlatformWrapper(platform), action, t);
					} break;
				}
			}
			return false;
		}
		
	}
	
}
