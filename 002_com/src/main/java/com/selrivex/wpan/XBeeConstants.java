/*
 * Shared constants for an XBee/ZigBee link, held only as static final fields with no behaviour.
 * They cover network status codes as ints, addressing values for device-profile (ZDO) management
 * frames, and leave-request option flags. They also hold source-type codes, payload limits and an
 * all-nodes 64-bit address for one device family.
 */
package com.selrivex.wpan;

import com.rapplogic.xbee.api.XBeeAddress64;
import com.rapplogic.xbee.util.DoubleByte;

public class XBeeConstants {
	/* ZigBee Network Status constants */
	public static final int NW_STATUS_SUCCESS = 0x00;
	public static final int NW_STATUS_INVALID_PARAMETER = 0xc1;
	public static final int NW_STATUS_INVALID_REQUEST = 0xc2;
	public static final int NW_STATUS_NOT_PERMITTED = 0xc3;
	public static final int NW_STATUS_STARTUP_FAILURE = 0xc4;
	public static final int NW_STATUS_ALREADY_PRESENT = 0xc5;
	public static final int NW_STATUS_SYNC_FAILURE = 0xc6;
	public static final int NW_STATUS_NEIGHBOR_TABLE_FULL = 0xc7;
	public static final int NW_STATUS_UNKNOWN_DEVICE = 0xc8;
	public static final int NW_STATUS_UNSUPPORTED_ATTRIBUTE = 0xc9;
	public static final int NW_STATUS_NO_NETWORKS = 0xca;
	public static final int NW_STATUS_Reserved = 0xcb;
	public static final int NW_STATUS_MAX_FRM_COUNTER = 0xcc;
	public static final int NW_STATUS_NO_KEY = 0xcd;
	public static final int NW_STATUS_BAD_CCM_OUTPUT = 0xce;
	public static final int NW_STATUS_NO_ROUTING_CAPACITY = 0xcf;
	public static final int NW_STATUS_ROUTE_DISCOVERY_FAILED = 0xd0;
	public static final int NW_STATUS_ROUTE_ERROR = 0xd1;
	public static final int NW_STATUS_BT_TABLE_FULL = 0xd2;
	public static final int NW_STATUS_FRAME_NOT_BUFFERED = 0xd3;
	
	/* ZDO Management Leave constants */
	public static final DoubleByte ZDO_PROFILE_ID = new DoubleByte(0x00, 0x00);  // Same as the ZigBee Device Profile
	/**
	 * Source and destination endpoints are both 0, matching the profile ID of 0x0000 that the ZDO
	 * constants share.
	 */
	public static final int ZDO_SOURCE_ENDPOINT = 0x00;
	public static final int ZDO_DESTINATION_ENDPOINT = 0x00;
	public static final DoubleByte ZDO_CLUSTER_MGMT_LEAVE_REQUEST = new DoubleByte(0x00, 0x34);
	/**
	 * The response cluster is the request cluster 0x0034 with 0x80 in its high byte, which lets a
	 * reply be paired with its request.
	 */
	public static final DoubleByte ZDO_CLUSTER_MGMT_LEAVE_RESPONSE = new DoubleByte(0x80, 0x34);
	public static final DoubleByte ZDO_CLUSTER_DEVICE_ANNOUNCEMENT = new DoubleByte(0x00, 0x13);
	/**
	 * The rejoin and remove options occupy separate bits, 0x01 and 0x02.
	 */
	public static final int ZDO_MANAGEMENT_LEAVE_REQUEST_OPTION_REJOIN = 0x01;
	public static final int ZDO_MANAGEMENT_LEAVE_REQUEST_OPTION_REMOVE = 0x02;
	
	//*************** BEGIN: Waspmote by libelium related constants *******************/
	public final static int WASPMOTE_SOURCE_TYPE_MAC_TYPE = 1;
	public final static int WASPMOTE_SOURCE_TYPE_MY_TYPE = 0;
	public final static int WASPMOTE_SOURCE_TYPE_NI_TYPE = 2;

	public final static int WASPMOTE_MAX_FRAG_PACKETS = 5;
	public final static int WASPMOTE_MAX_PAYLOAD_ENCRYPTED = 66;
	/**
	 * Derived from the encrypted payload limit: 66 - 5 gives 61, so it follows any change to
	 * WASPMOTE_MAX_PAYLOAD_ENCRYPTED.
	 */
	public final static int WASPMOTE_MAX_DATA_ENCRYPTED = WASPMOTE_MAX_PAYLOAD_ENCRYPTED-5;
	public final static int WASPMOTE_MAX_DATA = 180;
	
	/**
	 * Every one of the eight bytes is 0xFF; a single instance is built once and shared through
	 * this static field.
	 */
	public final static XBeeAddress64 XBEE_MAC_ADDRESS_ALL_NODES = new XBeeAddress64(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
	//*************** END: Waspmote by libelium related constants *******************/
}
