struct Point {
  int x;
  int y;
};

int area(int width, int height) {
  return width * height;
}

int main() {
  Point corner{3, 4};
  int size = area(corner.x, corner.y);
  return size;
}
