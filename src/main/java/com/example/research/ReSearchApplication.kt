package com.example.research

import android.app.Application

class ReSearchApplication : Application()
