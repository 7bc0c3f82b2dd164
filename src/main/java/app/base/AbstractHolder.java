/*
 * Empty abstract base type that declares no fields, constructors or methods.
 */
package app.base;

public abstract class AbstractHolder {
    
}
