/*
 * Holds the app's own C2D_MESSAGE permission name as a string constant.
 */
package com.norrino.StarWalkKids;

public final class Manifest {
	
	public final static class permission {
		public final static String C2D_MESSAGE = "com.norrino.StarWalkKids.permission.C2D_MESSAGE";
	}
	
}
