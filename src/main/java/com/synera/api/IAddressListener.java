package com.synera.api;

/**
 * Callback that receives one address string, or null when the lookup fails.
 */
public interface IAddressListener {
	public void onGetAddress(String address);
}
