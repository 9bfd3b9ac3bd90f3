package com.ibm.streamsx.document.extract.core.logging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

/**
 * Hands out small per-name ids starting at 1 and reuses released ones.
 */
public class ExtracterLogCounter {
	
	/**
	 * For each name, index i holds i+1 while that id is taken and null once released.
	 */
	static Map <String, Vector <Integer>> s_counterMap = Collections.synchronizedMap( new HashMap <String, Vector <Integer>>( ) );
	
	private static Vector <Integer> getCountersByName(String name ){
		return s_counterMap.get( name );
	}
		
	/**
	 * Returns the lowest free id (starting at 1) for the name; released ids
	 * are reused so the ids stay small.
	 * @param name the name the ids are counted for
	 * @return the id
	 */
	public static synchronized Integer getId( String name ){
		//see if already has 
		Vector <Integer> counters = getCountersByName( name );
		
		if( counters != null ){
			//find a released slot
			for( int i = 0; i < counters.size(); i++){
				// The first null slot is the lowest released id, e.g. with 1,2,3 taken and 2
				// released, the next id is 2.
				if( counters.get( i ) == null ){
					counters.set( i, i + 1 ); //starts at 1 index
					return i + 1;
				}
			}
			//all filled up, so use next index
		}else{
			//new counters
			counters = new Vector <Integer>( );
			s_counterMap.put( name, counters );
		}

		// No free slot: the next id is size+1, e.g. 4 after 1,2,3.
		counters.add( counters.size() + 1 );
		return counters.lastElement();
	}
	
	/**
	 * Releases the id so it can be reused.
	 * @param name the name the id was counted for
	 * @param id the id to release
	 */
	public static synchronized void releaseId( String name, Integer id ){
		// The name must have had getId called before, otherwise counters is null and the loop
		// throws NullPointerException; an id not found is ignored.
		Vector <Integer> counters = getCountersByName( name );
		
		for( int i = 0; i < counters.size(); i++){
			if( Objects.equals( counters.get(i), id ) ){
				counters.set( i, null );
				return;	
			}
		}
	}

}
