package unnamed

