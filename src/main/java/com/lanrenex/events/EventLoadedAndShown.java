package com.lanrenex.events;

/**
 * Posted on App's EventBus when an app-open ad has been shown.
 */
public class EventLoadedAndShown {
}
