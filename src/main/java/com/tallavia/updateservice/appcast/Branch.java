/*
 * Maps a branch XML element; strict=false lets the parser skip unknown attributes and child
 * elements.
 */
package com.tallavia.updateservice.appcast;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Branch
{
    @Attribute
    public String name;

    @Attribute(required=false)
    public String url;

    /**
     * Keeps false when the attribute is absent.
     */
    @Attribute(required=false)
    public boolean always = false;
}
