package com.synera.api;

/**
 * Callback that receives one address string.
 */
public interface IAddressListener {
	public void onGetAddress(String address);
}
