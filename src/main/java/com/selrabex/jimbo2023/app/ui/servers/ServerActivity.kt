/*
 * Declares ServerActivity as a BaseActivity subclass with no members.
 */
package com.selrabex.jimbo2023.app.ui.servers

import base.BaseActivity

class ServerActivity : BaseActivity()
