// Stand-in for the core library's Image media unit.
package org.ow2.weblab.core.model;

public class Image extends Resource {
}
