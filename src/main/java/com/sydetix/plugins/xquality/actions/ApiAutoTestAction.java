/*
 * Subclasses the shared API-test action, passing false to its constructor and returning fixed id
 * "001" and name "APIAutoTestAction".
 */
package com.sydetix.plugins.xquality.actions;

public final class ApiAutoTestAction extends AbstractApiTestAction {
    public ApiAutoTestAction() {
        super(false);
    }


    @Override
    public final String getActionId() {
        return "001";
    }

    @Override
    public final String getActionName() {
        return "APIAutoTestAction";
    }

}
