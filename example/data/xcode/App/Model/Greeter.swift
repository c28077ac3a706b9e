struct Greeter {
    func greet() -> String { "Hello" }
}
