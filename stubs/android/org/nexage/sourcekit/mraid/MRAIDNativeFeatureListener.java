// Stand-in for the nexage MRAID native feature listener: the stand-in view asks for no native feature.
package org.nexage.sourcekit.mraid;

public interface MRAIDNativeFeatureListener {
}
