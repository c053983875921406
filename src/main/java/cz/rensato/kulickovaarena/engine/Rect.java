/*
 * An axis-aligned rectangle in arena units: walls, fighter footprints, device bodies and booster
 * areas. Like visitRect's tiles it is half-open, holding x up to but not including x + w, so two
 * tile-aligned rects that only share an edge neither overlap nor contain each other's edge.
 */
package cz.rensato.kulickovaarena.engine;

public final class Rect {
  public final double x;
  public final double y;
  public final double w;
  public final double h;

  public Rect(double x, double y, double w, double h) {
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
  }

  public boolean contains(double px, double py) {
    return px >= x && px < x + w && py >= y && py < y + h;
  }

  public boolean overlaps(Rect other) {
    return x < other.x + other.w && other.x < x + w && y < other.y + other.h && other.y < y + h;
  }
}
