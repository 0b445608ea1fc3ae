/*
 * Pairs a name with an integer index.
 */
package de.renbelio.calcvac;

class Label {
	String name;
	int idx;
}
