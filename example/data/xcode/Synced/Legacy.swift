func legacy() {}
