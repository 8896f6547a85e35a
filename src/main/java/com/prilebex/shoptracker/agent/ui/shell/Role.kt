package com.prilebex.shoptracker.agent.ui.shell

/** What an account may do; Horizon sends it by name. */
enum class Role { ADMIN, CASHIER }
