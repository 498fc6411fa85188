package com.garsanix.browser_module;

/**
 * Cursor events shared by the remote controls and the Daydream controller.
 */
public interface CursorEventListener {
    void onMove(float dx, float dy);
    void onText(String text);
    void onTriggerDown();
    void onTriggerUp();
    void onBackDown();
    void onBackUp();
    void onHomeDown();
    void onHomeUp();
}
