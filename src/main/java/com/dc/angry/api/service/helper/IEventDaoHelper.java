package com.dc.angry.api.service.helper;

import java.util.List;

public interface IEventDaoHelper {
    /**
     * Null when the table is empty or cannot be read.
     */
    List<EventInfo> getAllData();

    void insertData(String eventId, String eventName, String jsonStr, String timeStamp);

    void deleteTable();

    class EventInfo {
        public int id;
        public String eventId;
        public String eventName;
        public String jsonStr;
        public String timeStamp;
    }
}
