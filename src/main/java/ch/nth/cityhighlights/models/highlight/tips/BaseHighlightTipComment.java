/*
 * Read-only accessors that HTip implements: highlight reference, own id, text, creation date,
 * author fields and the pending-update flag.
 */
package ch.nth.cityhighlights.models.highlight.tips;

import java.util.Date;

public interface BaseHighlightTipComment
{
    public String getHighlightRefId();
    public String getId();
    public String getContent();
    public Date getDateCreated();
    public String getUserName();
    public String getUserId();
    public String getUserImageUrl();
    public boolean isMustUpdate();
}
