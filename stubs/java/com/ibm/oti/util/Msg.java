package com.ibm.oti.util;

/**
 * Stand-in for the VM's message catalogue, which is not available here. No message texts are
 * kept: a message is its key followed by its arguments.
 */
public class Msg {
    public static String getString(String key, Object... args) {
        StringBuilder message = new StringBuilder(key);
        for (Object arg : args) {
            message.append(' ').append(arg);
        }
        return message.toString();
    }
}
