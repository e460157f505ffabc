/*
 * Holds one purchase as passed to the handler, filled by a store adapter.
 */
package com.dallevel.jztopup;

public class JZOrder {
	public String _orderId;
	public long _ts;
	public String _signature;
	public String _originalJson;
	public String _purchaseToken;
	public String _productId;
	public String _userId;
	public String _playerId;
	public int _ChannelID;
	public int _stat;
}
