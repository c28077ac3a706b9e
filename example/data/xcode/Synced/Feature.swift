func feature() {}
