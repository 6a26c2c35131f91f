/* Stand-in for the Kite print SDK's image source base class (see ly.kite.KiteSDK). */
package ly.kite.journey;

public abstract class AImageSource {
}
