package com.ixtevio.kwiltkit.domain;

/**
 * A message event the server has for the user (JSON); its message is shown in the app.
 */
public class UserEvent {

    private String message;

    public String getMessage() {
        return message;
    }
}
