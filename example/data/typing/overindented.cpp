int f() {
    int a;
        <caret>return 0;
}
