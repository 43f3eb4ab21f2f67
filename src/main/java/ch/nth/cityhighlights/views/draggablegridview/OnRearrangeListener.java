/*
 * Callback interface that receives a child's index before and after a drop.
 */
package ch.nth.cityhighlights.views.draggablegridview;

/**
 * Told when a dragged child of a DraggableGridView is dropped at a new position.
 */
public interface OnRearrangeListener {

    void onRearrange(int oldIndex, int newIndex);
}
