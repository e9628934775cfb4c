/*
 * Declares a class with no fields, methods or constructors of its own.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation1.tables;

public class SinglesWeightTable {

}
