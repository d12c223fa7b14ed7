/*
 * Declares ConnectingActivity as a BaseActivity subclass with no members.
 */
package com.selrabex.jimbo2023.app.ui

import base.BaseActivity

class ConnectingActivity : BaseActivity()
