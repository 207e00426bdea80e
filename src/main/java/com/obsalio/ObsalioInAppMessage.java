/*
 * Wraps InAppMessage in a public final type that only com.obsalio code can construct. Every
 * override returns the InAppMessage value unchanged, so the behaviour of each getter is defined in
 * InAppMessage.
 */
package com.obsalio;

import com.google.gson.JsonObject;
import com.obsalio.inapp.models.InAppMessage;

/**
 * The constructor is package-private, so only com.obsalio code can create instances.
 */
public final class ObsalioInAppMessage extends InAppMessage {

    ObsalioInAppMessage(ObsalioInAppMessageAction inAppMessageAction, String messageId, String instanceId,
                        JsonObject action, Long expirationTime) {

        // All five arguments go to InAppMessage in the same order. This includes the expiration
        // time, which getExpirationTime later returns.
        super(inAppMessageAction, messageId, instanceId, action, expirationTime);
    }

    @Override
    public int getStyle() {

        return super.getStyle();
    }

    @Override
    public String getId() {

        return super.getId();
    }

    @Override
    public String getInstanceId() {

        return super.getInstanceId();
    }

    @Override
    public String getText() {

        return super.getText();
    }

    @Override
    public String getHeader() {

        return super.getHeader();
    }

    @Override
    public String getImage() {

        return super.getImage();
    }

    @Override
    public int getDirection() {

        return super.getDirection();
    }

    @Override
    public JsonObject getAction() {

        return super.getAction();
    }

    @Override
    public Long getExpirationTime() {

        return super.getExpirationTime();
    }

    @Override
    public Long getTimeToLive() {

        return super.getTimeToLive();
    }
}
