/*
 * Tracks open activities so that exit can finish all of them at once, and holds an untyped list
 * through a setter and getter. getInstance lazily creates one shared object through the private
 * constructor.
 */
package lanrira.android;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {
	private List<Activity> activityList = new LinkedList<Activity>();
	private static MyApplication instance;

	private MyApplication() {
	}
    ArrayList<Object> vapList; 
	public static MyApplication getInstance() {
		if (null == instance) {
			instance = new MyApplication();
		}	
		return instance;
	}

	public void addActivity(Activity activity) {
		Log.d("MyApplication", "my application add activity:"+activity);
		activityList.add(activity);
	}

	/**
	 * The activity is finished even when it was not in the list.
	 */
	public void removeActivity(Activity activity) {
		activityList.remove(activity);
		activity.finish();
	}

	/**
	 * Finishes every tracked activity in insertion order and then empties the list, so later
	 * additions start fresh.
	 */
	public void exit() {
		Log.d("MyApplication", "the size:"+activityList.size());
		for (Activity activity : activityList) {
			Log.d("MyApplication", "the finish activity:"+activity);
			activity.finish();
		}
		activityList.clear();
	}
    public void setVapList(ArrayList<Object> al) {
        vapList = al;
    }
    public ArrayList<Object> getVapList() {
    	return vapList;
    }
}
