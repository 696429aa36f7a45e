/*
 * Health states a Server can hold; each new Server starts as Normal.
 */
package com.ixleria.spat.memcached.communication;

public enum ServerState {
	/**
	 * 死亡的：不能进行服务。
	 */
	Dead,

	/**
	 * 正常的：可以提供服务且没有问题。
	 */
	Normal,

	/**
	 * 待测试的：可以提供服务，但可能存在一些问题
	 */
	Testing
}
