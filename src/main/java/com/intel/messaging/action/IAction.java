package com.intel.messaging.action;

import java.util.Map;

/**
 * An action that a promotion's button runs, given its meta data first.
 */
public interface IAction {

    void setActionMetaData(Map<String, String> metaData);

    void performAction();
}
