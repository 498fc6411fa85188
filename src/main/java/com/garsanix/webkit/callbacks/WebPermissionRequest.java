package com.garsanix.webkit.callbacks;

import android.webkit.PermissionRequest;

/**
 * A page's request for a resource such as the camera.
 */
public class WebPermissionRequest {
    private final PermissionRequest request;

    public WebPermissionRequest(PermissionRequest request) {
        this.request = request;
    }

    public String[] getResources() {
        return request.getResources();
    }

    public void grant(String[] resources) {
        request.grant(resources);
    }

    public void deny() {
        request.deny();
    }
}
