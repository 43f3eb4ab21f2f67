// Stand-in for the Play services tag manager ContainerHolder: the loaded container; callers only wait for it.
package com.google.android.gms.tagmanager;

public final class ContainerHolder {

    ContainerHolder() {
    }
}
