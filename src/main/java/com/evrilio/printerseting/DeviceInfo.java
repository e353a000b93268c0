/*
 * Holds a device's name and address as two public fields.
 */
package com.evrilio.printerseting;

public class DeviceInfo {
	public String strName;
	public String strAddr;

}
