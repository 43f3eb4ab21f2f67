package ch.nth.cityhighlights.fragments;

import android.net.Uri;

import ch.nth.cityhighlights.fragments.base.BaseContentFragment;

public class EditHighlight extends BaseContentFragment
{
    public static EditHighlight newInstance()
    {
        return new EditHighlight();
    }

    public static EditHighlight newInstance(Uri uri)
    {
        return new EditHighlight();
    }

    @Override
    public void loadViewTitles()
    {
    }
}
