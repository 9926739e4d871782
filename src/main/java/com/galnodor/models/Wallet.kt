package com.galnodor.models

import com.parse.ParseClassName
import com.parse.ParseObject

/** The client's wallet row ("Carteira"), which a Cliente's "wallet" pointer names. */
@ParseClassName("Carteira")
class Wallet : ParseObject()
