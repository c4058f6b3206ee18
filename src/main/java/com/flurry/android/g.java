/*
 * Runs through a(): calls the owner's second accessor only when the first returns true.
 */
package com.flurry.android;

final class g extends bk {

	private ac n;

	g(ac owner) {
		this.n = owner;
	}

	@Override
	public final void a() {
		if (ac.access$2900(n)) {
			ac.access$4800(n);
		}
	}
}
