/*
 * Declares a JUnit 3 test case class that defines no test methods.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2;

import junit.framework.TestCase;

public class NavigatorTest extends TestCase {

}
