/*
 * Immutable pair of an Integer event value and a message string, set once in the constructor and
 * only read back through the getters.
 */
package com.jalmerio.common.utils;

/**
 * EventBus传递的广告消息：广告时间和广告url
 */
public class MessageWrap {
    private final Integer mEvent;
    private final String msg;

    public MessageWrap(Integer mEvent, String msg) {
        this.mEvent = mEvent;
        this.msg = msg;
    }

    public Integer getmEvent() {
        return mEvent;
    }

    public String getMsg() {
        return msg;
    }
}
