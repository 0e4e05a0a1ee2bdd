package com.obvadex.b;

import java.util.HashMap;

public final class ObvaDexDispatcher {
	private final static String TAG = "ObvaDexDispatcher";
    private static final String logTag = ObvaDexDispatcher.class.getSimpleName();
	private static HashMap<String, IEvent> hashmap = new HashMap<String,IEvent>();
	public static void addListener(String actionName, IEvent event) {
		hashmap.put(actionName, event);
	}
	public static Object dispatcher(Class eventClass, Object parameter) {
		String eventName = eventClass.getName();
        IEvent returnVal = null;
        try {
            returnVal = (IEvent) eventClass.newInstance();
            if (returnVal != null) {
                returnVal.excute(eventName, parameter);
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return returnVal;
	}

    public static Object dispatcher(String eventName, Object parameter) {
        new StringBuilder("dispatcher: hashmap:").append(hashmap.size());
        IEvent returnVal = null;
        try {
            returnVal = (IEvent)hashmap.get(eventName);
            if(returnVal!=null) {
                returnVal.excute(eventName, parameter);
            }

        } catch (Exception e) {
            e.printStackTrace();
            returnVal = null;
        }

        return returnVal;
    }


    public static void removeAllListener(){
        hashmap.clear();
    }
}
