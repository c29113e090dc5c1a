/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.weltenex.mpscl.viewmodel

class BaseMainViewModel
