/*
 * Declares a callback that receives a text description whenever status changes.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2;

public interface NavigationListener {
  public void statusChanged(String desc);
}
