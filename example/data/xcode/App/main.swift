print(Greeter().greet())
