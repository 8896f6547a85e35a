package com.prilebex.shoptracker.agent.ui.shell

enum class Role { ADMIN, CASHIER }
