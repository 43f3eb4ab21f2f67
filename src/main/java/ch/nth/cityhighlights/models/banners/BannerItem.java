/*
 * Simple XML maps the optional imageUrl and webUrl elements onto read-only fields, so either
 * getter can return null; strict = false skips any other elements.
 */
package ch.nth.cityhighlights.models.banners;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One language's banner: the image to show and the page it links to.
 */
@Root(strict = false)
public class BannerItem implements Serializable {

    @Element(name = "imageUrl", required = false)
    private String imageUrl;

    @Element(name = "webUrl", required = false)
    private String webUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }
}
