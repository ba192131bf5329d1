package com.lanrenex.events;

/**
 * Posted on App's EventBus when the loading view that waits on an app-open ad can go.
 */
public class EventHideLoading {
}
