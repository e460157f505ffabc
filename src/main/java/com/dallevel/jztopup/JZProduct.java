/*
 * Holds one store product listing; only the Google adapter sets _type.
 */
package com.dallevel.jztopup;

public class JZProduct {
	public String _productId;
	public String _price;
	public String _title;
	public String _des;
	public String _type;
}
