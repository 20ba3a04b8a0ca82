// Stand-in for Google Play services' Tag Manager ContainerHolder (com.google.android.gms.tagmanager).
package com.google.android.gms.tagmanager;

public class ContainerHolder {

    private final Container mContainer;

    ContainerHolder(Container container) {
        mContainer = container;
    }

    public Container getContainer() {
        return mContainer;
    }
}
