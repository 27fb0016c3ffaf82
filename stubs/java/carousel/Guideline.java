// Stands in for Material KeylineState.Keyline (package-private): carousel.CarouselGuideDecoration.
package carousel;

public class Guideline {
}
