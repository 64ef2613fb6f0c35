/*
 * Holds a storage device's label, path and free-space text as public fields.
 */
package com.evrimex.sayler.mediacenter;

public class Device {
	public String label;
	public String path;
	public String free;
	
	public Device(String label, String path, String free) {
		super();
		this.label = label;
		this.path = path;
		this.free = free;
	}
}
