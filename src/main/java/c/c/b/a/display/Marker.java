/*
 * Empty marker interface; implementers get no methods from it.
 */
package c.c.b.a.display;

public interface Marker {

}
