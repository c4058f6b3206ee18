/*
 * Runs through a(), passing the held object's c and b to FlurryAgent's accessor.
 */
package com.flurry.android;

final class s extends bk {

	private a O;

	s(a data) {
		this.O = data;
	}

	@Override
	public final void a() {
		FlurryAgent.access$5500(O.c, O.b);
	}
}
