/*
 * Subclasses inherit both attributes. Neither is marked optional, so Simple XML needs id and
 * selected on every element it maps.
 */
package ch.nth.cityhighlights.models.highlight.selection;

import org.simpleframework.xml.Attribute;

/**
 * Id and selection state shared by the marshalled selection items.
 */
public abstract class BaseSelectedItem
{
    @Attribute(name = "id")
    protected int itemId;

    @Attribute(name = "selected")
    protected boolean selected;
}
