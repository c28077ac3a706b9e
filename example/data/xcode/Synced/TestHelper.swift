func testHelper() {}
