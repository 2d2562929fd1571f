/*
 * Uses SecurityManager.getClassContext, which lists the classes on the current call stack with the
 * innermost first, to find the class that called a given class.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

class StackIntrospector extends SecurityManager {
  
  
  final Class findCallerAfter(Class clazz) {
    Class[] stack = getClassContext();
    if (null == stack) {
      return null;
    }

    // stack[0] is this class
    // stack[1] is caller for this method
    // stack[2] is the other caller after the caller for this method
    for (int i = stack.length - 1; i >= 0; i--) {
      Class current = stack[i];
      if (current.equals(clazz) && i != stack.length - 1) {
        return stack[i + 1];
      }
    }
    return null;
  }
}
